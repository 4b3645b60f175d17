/*
 * Validates saves of bill-relation rows. For each row of the entryentity entry, it compares the
 * row's source entity with the target entity of each nested target row. When the parent bill has
 * entry-dimension matching on, it also checks that each target row's link config names both a
 * source and a target entry. Both findings are gathered into one text per row and reported as a
 * fatal error.
 */
package kd.scm.pbd.opplugin.billrelation;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.businesstracking.domain.BillRelationParam;

public final class PbdExecuteBillRelationSaveOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(PbdExecuteBillRelationSaveOp.class.getName());

	/**
	 * 1.校验行是否都配置行匹配
	 * 2.校验单据体分录是否存在源迹和目迹相同的单据
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new AbstractValidator() {

			@Override
			public Set<String> preparePropertys() {
				// Lists every field that validate reads, including the bill-level flag and the
				// nested target-row fields.
				Set<String> propertys = super.preparePropertys();
				propertys.add("number");
				propertys.add("isentrydim");
				propertys.add("entryentity.sourceentity");
				propertys.add("targetentryentity.seq");
				propertys.add("targetentryentity.targetentity");
				propertys.add("targetentryentity.executelinkconfig");
				return propertys;
			}

			@Override
			public void validate() {
				ExtendedDataEntity[] extendedDataEntities = getDataEntities();
				for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
					DynamicObject row = extendedDataEntity.getDataEntity();
					// Each data entity is an entry row, because getEntityKey returns entryentity,
					// so the bill-level flag has to be read from the row's parent.
					DynamicObject bill = (DynamicObject) row.getParent();
					boolean isEntryDim = bill.getBoolean("isentrydim");
					DynamicObjectCollection detailRows = row.getDynamicObjectCollection("targetentryentity");
					StringBuilder checkMessage = new StringBuilder();
					StringBuilder entryDimCheckMessage = new StringBuilder();
					StringBuilder entityCheckMessage = new StringBuilder();
					Set<String> sourceEntitySet = new HashSet<>(16);
					String sourceEntity = row.getString("sourceentity.id");
					sourceEntitySet.add(sourceEntity);
					for (DynamicObject detail : detailRows) {
						String targetEntity = detail.getString("targetentity.id");
						// The set only ever holds this row's source entity, so a match means the
						// target row points at the same entity as its source; matching ids are
						// appended one after another with no separator.
						boolean anyMatch = sourceEntitySet.stream().anyMatch(targetEntity::equals);
						if (anyMatch) {
							entityCheckMessage.append(targetEntity);
						}
						if (isEntryDim) {
							String executeLinkConfig = detail.getString("executelinkconfig");
							BillRelationParam billRelationParam = JSONObject.parseObject(executeLinkConfig,BillRelationParam.class);
							// A config that parses to null, or that lacks either entry, fails the
							// rule; failing rows are recorded by sequence number joined with '、',
							// so rows 2 and 5 give "2、5".
							if (billRelationParam == null || billRelationParam.getSourceEntry() == null || billRelationParam.getTargetEntry() == null){
								if (entryDimCheckMessage.length() > 0){
									entryDimCheckMessage.append('、').append(detail.getString("seq"));
								}else {
									entryDimCheckMessage.append(detail.getString("seq"));
								}
							}
						}
					}
					// The entity-match text comes first on its own line, followed by the localized
					// entry-dimension message and its sequence list; a row with neither finding
					// gets no error.
					if (entityCheckMessage.length() > 0) {
						checkMessage.append(entityCheckMessage).append(System.lineSeparator());
					}
					if (isEntryDim && entryDimCheckMessage.length() > 0) {
						checkMessage.append(ResManager.loadKDString("以下行的配置不满足按照行匹配规则，请重新配置规则或者取消“是否分录匹配”。", "PbdExecuteBillRelationSaveOp_0", "scm-pbd-opplugin",
								new Object[0])).append(entryDimCheckMessage);
						}
					if (checkMessage.length() > 0) {
						addFatalErrorMessage(extendedDataEntity, checkMessage.toString());
					}
				}
			}

			@Override
			public String getEntityKey() {
				return "entryentity";
			}
		});
	}
}
