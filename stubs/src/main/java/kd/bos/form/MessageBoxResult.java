// Stand-in for the kd.bos platform: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No
}
