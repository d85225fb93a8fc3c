package ralretra.editor.editorpreferences;

/*
	Notified when the user submits the preference form.
*/
public interface PrefFormActionListener {
    /**
     * Passes no data, so an implementer must fetch the submitted values itself.
     */
    void prefFormSubmitted();
}
