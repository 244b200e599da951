/*
 * Text row whose value is either a fixed string or an AsyncWork that supplies the string; each
 * constructor sets exactly one of these and leaves the other null.
 */
package tv.fenlebex.settings.rows;

import tv.fenlebex.library.async.AsyncWork;
import tv.fenlebex.utils.localization.MessageKey;

public class TextRow extends SettingsRow {
    private String text;
    private AsyncWork<String> textSource;

    public TextRow(MessageKey labelKey, String _text) {
        super(labelKey, RowType.TEXT);
        text = _text;
    }

    public TextRow(MessageKey labelKey, AsyncWork<String> _textSource) {
        super(labelKey, RowType.TEXT);
        textSource = _textSource;
    }

    public String getText() {
        return text;
    }

    public AsyncWork<String> getTextSource() {
        return textSource;
    }
}
