/*
 * Checks the field extensions against the printed log of one "fields" scenario run and, in the
 * last test, of a separate "queryprop-config" run; each test hands has the output lines and the
 * fragments it expects, such as a field's property and server edit classes, its build errors, or
 * the JSON a call returns.
 */
package kd.bos.ext.hr;

import static kd.bos.ext.hr.HrRun.has;
import static kd.bos.ext.hr.HrRun.run;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FieldsTest {
    /**
     * Static because the scenario runs once before all tests and every test reads the same lines,
     * so step numbers in the fragments all come from that single run.
     */
    private static List<String> out;

    @BeforeAll
    static void runAll() throws Exception {
        out = run("fields");
    }

    @Test
    void historyFieldEditOpensItsListWithDefaults() {
        // Two F7 openings of the pay-item field are expected, the first with selData true and its
        // bsedField pair, the second with selData false.
        has(out, "step 1 field: server edit kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit baseEntityId=com_payitem",
                "step 1 field: property kd.bos.ext.hr.entity.property.HisModelBasedataProp name=payitem",
                "step 2 form: f7: payitem list", "\"effDateFieldType\":\"effDate\",\"selData\":true,\"bsedField\":\"com_payitem,com_ip\",\"listFilterType\":\"by_bo\"",
                "\"selData\":false,\"listFilterType\":\"by_bo\"");
    }

    @Test
    void queryFieldChecksItsDesign() {
        // Steps 5 to 7 must each report design errors naming the person field, three at step 5 and
        // one each after; the server edit state lists getter names with their values.
        has(out, "step 4 field: property kd.bos.ext.hr.metadata.prop.QueryProp name=person baseEntityId=hrq_person displayProp=name editSearchProp=number",
                "step 5 field: build errors [BaseEntityId: “person”查询列表关联实体与查询实体不一致。, BaseEntityId: “person”显示属性不能为空。, BaseEntityId: “person”编辑显示属性不能为空。]",
                "step 6 field: build errors [BaseEntityId: “person”关联的“查询实体”不存在。]",
                "step 7 field: build errors [BaseEntityId: “person”关联的“查询实体”不能为空。]", "step 8 call: -5",
                "step 4 field: server edit state {\"getBasedataControllers\":[],\"getBillFormId\":\"hrq_person_list\",\"getEditSearchProp\":\"number\",\"getListModel\":\"list\"");
    }

    @Test
    void multiQueryFieldHasItsOwnRowType() {
        has(out, "step 9 field: property kd.bos.ext.hr.metadata.prop.MulQueryProp name=persons rows persons alias t_hr_mq dbIgnore false route hr [pkid(Fpkid), fbasedataid(FBasedataId)]",
                "step 10 field: build errors [BaseEntityId: “persons”显示属性不能为空。]",
                "step 9 field: server edit state {\"getBasedataControllers\":[],\"getListModel\":\"list\",\"isPreciseSearch\":false,\"isShowFrequent\":true}");
    }

    @Test
    void queryPropTakesTheMainEntitysFieldsAndFormatsReferences() {
        // Steps 13 to 15 pin one formatting: number "E01" and name "Ann" give "E01 - Ann" as third
        // entry at step 13, just "E01" at step 14, and three empty strings at step 15.
        has(out, "step 11 call: done; getComplexType = RefEntityType hrq_person alias t_hr_person route hr name name number number [id, number, name, org, dept]",
                "step 12 call: done; getComplexType = MainEntityType hr_dept alias hr_dept route sys [id, number, name]", "step 13 call: [\"E01\",\"Ann\",\"E01 - Ann\"]",
                "step 14 call: [\"E01\",\"Ann\",\"E01\"]", "step 15 call: [\"\",\"\",\"\"]", "step 16 call: \"Sales\"");
    }

    @Test
    void queryEntityFieldNamesAndTree() {
        has(out, "step 17 call: [{\"alias\":\"dept.name\",\"displayName\":\"dept.名称\"},{\"alias\":\"name\"",
                "step 19 call: [\"number\",\"name\",\"dept.id\",\"dept.name\"]", "step 20 call: [\"number\",\"name\",\"dept.name\"]",
                "step 21 call: threw ClassCastException",
                "{\"id\":\"id\",\"isOpened\":false,\"parentid\":\"hrq_person\",\"text\":\"内码(id)\"}",
                "{\"id\":\"dept.name\",\"isOpened\":false,\"parentid\":\"dept\",\"text\":\"dept.name(name)\"}");
    }

    @Test
    void queryPropWithTheTypeSwitchLoadsTheQueryEntity() throws Exception {
        // A fresh run with its own step numbering, so this step 1 is not the shared output's step
        // 1.
        has(run("queryprop-config"), "step 1 call: done; getComplexType = RefEntityType hrq_person alias t_hr_person route hr");
    }
}
