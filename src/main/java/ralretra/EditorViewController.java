package ralretra;

/**
 * The editor view's answer to unsaved changes before it closes.
 */
public interface EditorViewController {
  
  /**
   * 0 or 1 lets the close go on, 2 cancels it.
   */
  int confirmUnsavedChanges();
  
}
