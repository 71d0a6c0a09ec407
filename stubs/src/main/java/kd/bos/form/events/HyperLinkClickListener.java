// Stand-in for the kd.bos platform: listener of hyperlink cell clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
