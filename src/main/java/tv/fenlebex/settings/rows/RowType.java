package tv.fenlebex.settings.rows;

/**
 * Kinds of settings row; most SettingsRow subclasses here pass one fixed value.
 */
public enum RowType {
    TEXT,
    EDIT_TEXT,
    DROPDOWN,
    RADIO,
    SWITCH,
    DATE_SELECT,
    PIN_EDIT_TEXT,
    DELETE,
    BUTTON,
    NUMBER_SELECT
}
