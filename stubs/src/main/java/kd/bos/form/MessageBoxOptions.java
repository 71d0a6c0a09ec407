// Stand-in for the kd.bos platform: buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK,
    OKCancel
}
