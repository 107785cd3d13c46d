/*
 * Holds the keys of the create-mode, tip, event-parameter and preview-mode forms, along with the
 * "ai" database route used for the tracker DAO's batch SQL.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

import kd.bos.db.DBRoute;

public class FormConstant {
    public final static String FAH_CREATE_MODE = "fah_create_mode";
    public final static String FAH_BUILD_XLA_GL_TIP = "fah_build_xla_gl_tip";
    public final static String FAH_EVT_CREATE_PARAM = "fah_evt_create_param";
    public final static String FAH_PREVIEW_MODE = "fah_preview_mode";

    public final static DBRoute AI = DBRoute.of("ai");
}
