/*
 * Runs when cost models are audited. Each audited bill is first flagged as the latest version.
 * Then, inside the operation transaction, for each bill past version 001 the stored record that
 * shares its originalid and is still flagged latest has that flag cleared and is saved.
 */
package kd.scm.pbd.opplugin.costmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PbdCostModelAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("originalid");
		e.getFieldKeys().add("version");
		e.getFieldKeys().add("treeentryentity");
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("treeentryentity.id");
		e.getFieldKeys().add("treeentryentity.isleaf");
		e.getFieldKeys().add("treeentryentity.serialnumber");
		e.getFieldKeys().add("islatest");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Every audited bill becomes the latest, whatever its version.
		for (DynamicObject data : dataEntities) {
			data.set("islatest", true);
		}

	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> list = new ArrayList<>(2 * dataEntities.length);
		for (DynamicObject data : dataEntities) {
			Long originalid = data.getLong("originalid");
			String version = data.getString("version");
			// Bills at version 001 are skipped, so no earlier record is looked up or demoted for
			// them.
			if ("001".equals(version)) {
				continue;
			}
			QFilter filter = new QFilter("originalid", "=", originalid).and("islatest", "=", true);
			// Looks up the stored record with this originalid that still has islatest true; if
			// none is found, nothing is demoted. Demoted records are collected and saved in one
			// batch call after the loop.
			DynamicObject latestVersion = BusinessDataServiceHelper.loadSingle("pbd_costmodel", "id,islatest", new QFilter[] { filter });
			if (latestVersion != null) {
				latestVersion.set("islatest", false);
				list.add(latestVersion);
			}
		}
		if (list.size() != 0) {
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
		}

	}
}
