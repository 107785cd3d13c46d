// Stand-in for the host platform: hands a background job to the scheduler (journaled; the scheduler is not here).
package kd.bos.schedule.form;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.standin.Journal;

public class JobForm {

    public static void dispatch(JobFormInfo info, IFormView view) {
        Journal.add("job", "dispatch " + info.getJobInfo().getTaskClassname() + " from " + view.getPageId() + " "
                + JSON.toJSONString(info.getJobInfo().getParams()));
    }
}
