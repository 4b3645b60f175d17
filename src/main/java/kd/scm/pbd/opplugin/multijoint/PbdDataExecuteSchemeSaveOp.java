/*
 * Validates data execution schemes on save, then rebuilds business rules from them after the
 * transaction. onPreparePropertys loads the fields that the inline validator reads. The validator
 * applies two independent checks to each entity. An "operateevent" scheme must have both an
 * operation key and an execution interface. A custom service of type "plugin" must have every
 * entry's config parse and its plugin type register. Failures become error messages on that
 * entity. After the transaction, the entities are passed to
 * PbdDataExecuteSchemeOperateHelper.assembleOpBizRule.
 */
package kd.scm.pbd.opplugin.multijoint;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.helper.multisystemjoint.param.ScMultiPluginParamArgs;

/**
 * 多端协同-服务编排-数据执行方案保存校验
 */
public final class PbdDataExecuteSchemeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 执行类型
        e.getFieldKeys().add("executetype");
        // 操作标识
        e.getFieldKeys().add("operatekey");
        // 执行界面
        e.getFieldKeys().add("executeinterface");
        // 自定义服务
        e.getFieldKeys().add("executeservice");
        // 执行插件
        e.getFieldKeys().add("executeplugin");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 添加校验
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                    DynamicObject entity = extendedDataEntity.getDataEntity();

                    // The entity type is only needed to read the localized display names of the
                    // fields for the error text.
                    DynamicObjectType dynamicObjectType = entity.getDynamicObjectType();


                    // 执行类型
                    String executetype = entity.getString("executetype");

                    if ("operateevent".equals(executetype)) {
                        // 操作标识
                        String operatekey = entity.getString("operatekey");
                        // 执行界面
                        String executeinterface = entity.getString("executeinterface");
                        // Both fields are tested together, and the message always names both, even
                        // when only one of them is empty.
                        if(operatekey == null || operatekey.isEmpty() || executeinterface == null || executeinterface
                                .isEmpty()) {
                            StringBuilder tip = new StringBuilder();
                            DynamicProperty operateKeyProperty = dynamicObjectType.getProperty("operatekey");
                            DynamicProperty executeInterfaceProperty = dynamicObjectType.getProperty("executeinterface");
                            // The text is built as "<operate key name>、<interface name>，" followed
                            // by the localized "fields have no data" suffix.
                            tip.append(operateKeyProperty.getDisplayName().getLocaleValue()).append("、").append(executeInterfaceProperty.getDisplayName().getLocaleValue()).append("，").append(ResManager.loadKDString("等字段没有录入数据。", "PbdDataExecuteSchemeSaveOp_0", "scm-pbd-opplugin", new Object[0]));
                            addErrorMessage(extendedDataEntity, tip.toString());
                        }
                    }

                    // 自定义服务类型
                    String servicetype = entity.getString("executeservice.servicetype");
                    // This check runs regardless of the execute type check above, so one entity
                    // can receive two separate error messages.
                    if ("plugin".equals(servicetype)) {
                        StringBuilder tip = new StringBuilder();

                        // Failures from all entries go into one builder with no separator, which
                        // yields a single combined error message per entity.
                        DynamicObjectCollection executePlugins = entity.getDynamicObjectCollection("entryentity");

                        for (DynamicObject executePlugin : executePlugins) {
                            String executeserviceconfig = executePlugin.getString("executeserviceconfig");
                            // Any exception while parsing the config or registering the plugin
                            // type becomes text for this entry, so validation continues with the
                            // remaining entries instead of aborting.
                            try {
                                // 解析插件参数，校验插件是否已部署
                                ScMultiPluginParamArgs scMultiPluginParamArgs = JSONObject
                                        .parseObject(executeserviceconfig, ScMultiPluginParamArgs.class);
                                // Per the code's own comment, registering the plugin type is how
                                // deployment is checked; a failure here lands in the catch below.
                                TypesContainer.getOrRegister(scMultiPluginParamArgs.getExecutePlugin());
                            } catch (Exception ex) {
                                tip.append(ResManager.loadKDString("插件部署检查失败，{0}", "PbdDataExecuteSchemeSaveOp_1", "scm-pbd-opplugin", new Object[]{ex.getLocalizedMessage()}));
                            }

                        }
                        // An error is added only if at least one entry failed.
                        if (tip.length() > 0) {
                            addErrorMessage(extendedDataEntity, tip.toString());
                        }
                    }

                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Runs after the transaction, so rules are assembled only for entities the save actually
        // processed.
        PbdDataExecuteSchemeOperateHelper.assembleOpBizRule(e.getDataEntities());
    }
}
