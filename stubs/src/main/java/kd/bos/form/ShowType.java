// Stand-in for the host platform: how a form is shown (recorded with the shown form).
package kd.bos.form;

public enum ShowType { Modal, NonModal, InContainer, MainNewTabPage, NewTabPage, Floating }
