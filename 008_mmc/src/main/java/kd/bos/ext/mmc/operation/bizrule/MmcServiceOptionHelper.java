/*
 * Moves custom-logic configuration between service beans and the variable store of an
 * OperateOption. mergeOption copies a bean's JSON inparam and data-entity pair into the option,
 * resultInOption copies a result map into it, and genParam builds the string parameters for a
 * bean's declared fields, taking values from inparam first and then from the option.
 */
package kd.bos.ext.mmc.operation.bizrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 自定义逻辑服务配置帮助类
 * 
 * 
 */
public class MmcServiceOptionHelper {

  private MmcServiceOptionHelper() {}


  /**
   * 将自定义逻辑配置参数放入当前操作配置中
   * 
   * @param option
   * @param bean
   */
  public static void mergeOption(OperateOption option, MmcServiceBean bean) {
    // For inparam {"a":1,"presetentry":[{"fieldkey":"x","value":"y"}]}, this sets a = "1" and x =
    // "y". The "transentry" key is skipped, and a blank inparam sets nothing from JSON.
    String inparam = bean.getInparam();
    if (!StringUtils.isBlank(inparam)) {
      try {
        Map<String, Object> params =
            JSON.parseObject(inparam, new TypeReference<Map<String, Object>>() {});

        Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<String, Object> entry = it.next();
          String key = entry.getKey();
          // 跳过明细数据
          if ("transentry".equals(key)) {
            continue;
          }
          // 处理预设数据
          else if ("presetentry".equals(key)) {
            // A presetentry that is not a list of maps raises ClassCastException, which the catch
            // below turns into a KDBizException.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> list = (List<Map<String, Object>>) entry.getValue();
            for (Map<String, Object> map : list) {
              String k = (String) map.get("fieldkey");
              if (StringUtils.isBlank(k)) {
                continue;
              }
              // Entries with a blank fieldkey are skipped, and the value is cast to String as it
              // stands.
              String v = (String) map.get("value");
              option.setVariableValue(k, v);
            }
            continue;
          }

          Object val = entry.getValue();
          if (val != null) {
            option.setVariableValue(key, val.toString());
          }
        }
      } catch (Exception e) {
        // Any parse or cast failure is rethrown as a KDBizException carrying the raw inparam and
        // the cause's message, or the cause's toString when it has none.
        String msg = String.format(ResManager.loadKDString(
            "参数：“%1$s”为无法解析为合法字符串。", "MmcServiceOptionHelper_0", "bos-ext-mmc"),
            inparam);
        throw new KDBizException(
            e,
            new ErrorCode(MmcServiceOptionHelper.class.getSimpleName(), msg + " [ "
                + (e.getMessage() != null ? e.getMessage() : e.toString()) + " ]"));
      }
    }

    // The pair is stored only when both parts are non-blank, under keys prefixed by the bean
    // number: number "S1" gives "S1_dataentitynum" and "S1_dataentityid".
    String dataentitynum = bean.getDataEntityNum();
    String dataentityid = bean.getDataEntityId();
    if (!StringUtils.isBlank(dataentitynum) && !StringUtils.isBlank(dataentityid)) {
      option.setVariableValue(bean.getNumber() + "_dataentitynum", dataentitynum);
      option.setVariableValue(bean.getNumber() + "_dataentityid", dataentityid);
    }
  }

  /**
   * 自定义逻辑执行结果放置到当前操作配置中
   * 
   * @param option
   * @param result
   */
  public static void resultInOption(OperateOption option, Map<String, Object> result) {
    // A null map sets nothing, and entries with a null key or value are skipped; other values are
    // stored as their toString.
    if (result != null) {
      result.forEach((k, v) -> {
        if (k != null && v != null) {
          option.setVariableValue(k, v.toString());
        }
      });
    }
  }

  /**
   * 生成自定义逻辑入参
   * 
   * @param option
   * @param bean
   * @return 必填参数缺失时返回null
   */
  public static Map<String, String> genParam(OperateOption option, MmcServiceBean bean) {
    // Returns null for a null option or bean, and also later when a required field has no value.
    if (option == null || bean == null) {
      return null;
    }

    Map<String, String> data = new HashMap<>();

    // Unlike mergeOption, the data-entity pair goes in unprefixed.
    if (!StringUtils.isBlank(bean.getDataEntityNum()) && !StringUtils.isBlank(bean.getDataEntityId())) {
      data.put("dataentitynum", bean.getDataEntityNum());
      data.put("dataentityid", bean.getDataEntityId());
    }

    List<MmcServiceFieldBean> fields = bean.getFields();
    if (fields == null || fields.isEmpty()) {
      // Without declared fields, only the optional data-entity pair is returned.
      return data;
    }

    // Parse failures here are not caught, and params may be null, which is handled when each field
    // is read.
    Map<String, Object> params =
        JSON.parseObject(bean.getInparam(), new TypeReference<Map<String, Object>>() {});

    for (MmcServiceFieldBean field : fields) {
      String key = field.getFieldKey();
      if (key == null || StringUtils.isBlank(key)) {
        continue;
      }
      Object v = params != null ? params.get(key) : null;
      // An inparam value takes precedence; the option variable is read only when inparam has none
      // for that key.
      if (v == null && option.containsVariable(key)) {
        v = option.getVariableValue(key);
      }

      // One missing required field makes the whole result null; a missing optional field is stored
      // with a null value.
      if (field.isMust() && v == null) {
        return null;
      }
      data.put(key, v != null ? v.toString() : null);
    }
    return data;
  }
}
