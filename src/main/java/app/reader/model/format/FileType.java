/*
 * Document kinds used to route opening; NOT_ALLOW files are refused.
 */
package app.reader.model.format;

public enum FileType {
    TXT,
    PDF,
    HTML,
    URL,
    EPUB,
    DOC,
    NOT_ALLOW
}
