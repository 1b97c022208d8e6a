/*
 * The display modes the formatter uses to choose what an item shows.
 */
package common.view;

/**
 * Where an item is displayed.
 */
public interface DisplayOptions {
    enum DisplayMode {
        list, fav, news, detail, notification, widget, email, share
    }
}
