// Stand-in for the host platform: listener of a toolbar or menu item click.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
