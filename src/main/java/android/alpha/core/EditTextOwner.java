package android.alpha.core;

/**
 * Owns the EditTexts that a {@link SelectOnFocusListener} selects.
 */
interface EditTextOwner {
}
