/*
 * Declares a class with no fields, methods or constructors beyond the default.
 */
package ralretra.editor.documentation;

public class DocumentationViewer {
}
