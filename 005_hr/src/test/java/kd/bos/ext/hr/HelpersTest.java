/*
 * Checks helper code through scenario logs: search-index import and delete, an entry grid,
 * template filters, a template parameter editor and the HR thread pool. Each test starts its own
 * run, so "esindex" runs once per index test and no test depends on another's output.
 */
package kd.bos.ext.hr;

import static kd.bos.ext.hr.HrRun.has;
import static kd.bos.ext.hr.HrRun.run;

import java.util.List;

import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void indexImportBuildsOneDocumentPerRowAndPerOneToManyRow() throws Exception {
        List<String> out = run("esindex");
        // A one-to-many document id joins the main id and the joined row's id with "-": main row 1
        // and education row 8 give "1-8". A row with dept.id 0 ends without an hr_dept list.
        has(out, "\"org.id\":100,\"dept.id\":10,\"hr_dept\":[{\"id\":10,\"name\":\"Sales\"}]}",
                "\"org.id\":100,\"dept.id\":0}",
                // each one-to-many document carries its own joined row only
                "save 1-8 {\"id\":1,\"name\":\"Ann\",\"hr_edu\":[{\"id\":8,\"school\":\"CMU\"}]}",
                "step 8 call: threw KDBizException: QueryEntity[hrq_none] not exists",
                // one joined row asked for by id gives that row's document only
                "step 11 call: [{\"id\":\"1-8\",", "\"school\",\"nests\":[],\"value\":\"CMU\"}]]}]}]");
    }

    @Test
    void indexDeletesByIdsByMainIdAndById() throws Exception {
        List<String> out = run("esindex");
        // The deletes run in order on one storage, so each "holds" shows what the last left: by
        // _id removes "1-7", by main id 1 removes "1-8", and by id removes 2 from "hr_hrq_person"
        // type "t_data".
        has(out, "deleteByQuery {_id=in [1-7]} removed [1-7], holds [1-8]", "deleteByQuery {id== [1]} removed [1-8], holds []",
                "hr_hrq_person/t_data delete 2, holds [1]");
    }

    @Test
    void encryptedFieldsComeAsCiphertextAndReachTheIndexAsNullWithTheirCiphertext() throws Exception {
        List<String> out = run("esindex");
        // Loaded rows carry ciphertext in "_enp" columns, "bank.no" read as "bank_no_enp"; the
        // saved document sets the plain field to null and puts the ciphertext beside it under the
        // field name plus "_enp".
        has(out, "\"dept_id\":10,\"phone_enp\":\"X9\",\"bank_no_enp\":\"B1\"}]", "step 10 call: [{\"id\":10,\"number\":\"D10\",\"name\":\"Sales\"}]",
                "save 1 {\"id\":1,\"name\":\"Ann\",\"phone\":null,\"phone_enp\":\"X9\",\"bank.no\":null,\"bank.no_enp\":\"B1\",",
                "save 2 {\"id\":2,\"name\":\"Bob\",\"phone\":null,\"phone_enp\":\"Y8\",\"bank.no\":null,\"bank.no_enp\":\"B2\",");
    }

    @Test
    void aRowWithoutCiphertextLoadsBesideTheOthers() throws Exception {
        has(run("esindex"), "step 13 call: [{\"id\":1,\"name\":\"Ann\",", "\"phone_enp\":\"X9\",\"bank_no_enp\":\"B1\"},{\"id\":3,\"name\":\"Cat\",");
    }

    @Test
    void aMultiLanguageFieldReachesTheIndexPerLocaleAndInTheCurrentOne() throws Exception {
        // One document holds each locale's text under name_l.<locale> and the current locale's
        // text under plain name.
        has(run("esindex"), "save 21 {\"id\":21,\"number\":\"T21\",", "\"name_l.en_US\":\"R&D\"", "\"name_l.zh_CN\":\"研发\"",
                "\"name\":\"研发\"}");
    }

    @Test
    void entryKeyAndGridInfo() throws Exception {
        List<String> out = run("hies");
        has(out, "step 1 call: \"entryentity\"", "step 2 call: threw NullPointerException",
                "client: InvokeControlMethod [{\"args\":[{\"types\":[\"cw\",\"cv\",\"cs\",\"cwg\"]}],\"key\":\"entryentity\",\"methodname\":\"getGridInfo\"}]");
    }

    @Test
    void templateFilterAndConditionCheck() throws Exception {
        List<String> out = run("multisheet");
        // The template query is expected twice, giving ids 1 and 2 before the impt type filter is
        // added and none after it.
        has(out, "-> hrcs_multientityimptmpl [1, 2]", "step 2 call: tmpltype = impt", "-> hrcs_multientityimptmpl []",
                "step 3 call: \"\"", "step 4 call: \"当“T2”作为模板导出时,请设置分录与其他实体关联条件。\"");
    }

    @Test
    void billTemplateParameterEditorKeepsCheckVersion() throws Exception {
        List<String> out = run("tplconfig");
        has(out, "step 1 form: get: checkversion = true", "step 1 form: ok: {\"checkversion\":true}",
                "step 2 form: get: checkversion = false");
    }

    @Test
    void hrPoolRunsUnderTheGivenContext() throws Exception {
        List<String> out = run("threadpool");
        // Each task must start on a thread named with the hr-threadpool- prefix, one of them
        // reporting user 2002 from the given context.
        has(out, "step 1 call: 42", "sync persons started on hr-threadpool-", "index persons#2 started on hr-threadpool-",
                "for user 2002", "common work started on hr-threadpool-");
    }
}
