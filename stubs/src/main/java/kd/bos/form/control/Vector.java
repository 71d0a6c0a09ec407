// Stand-in for the kd.bos platform: a clickable vector icon.
package kd.bos.form.control;

public class Vector extends Control {
}
