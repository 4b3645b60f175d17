// Stand-in for the platform: runs an operation on records the way the host does, with the
// plug-ins and validators that the binding file (operation-bindings.properties) joins to the
// entity and operation key.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class OperationServiceHelper {

    private static final Properties BINDINGS = new Properties();

    static {
        try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream("operation-bindings.properties")) {
            if (in != null) {
                BINDINGS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ids are loaded from the store first; ids with no record are left out. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = id instanceof DynamicObject ? (DynamicObject) id : Store.find(entityNumber, id);
            if (obj != null) {
                records.add(id instanceof DynamicObject ? obj : Store.copy(obj));
            }
        }
        return executeOperate(operationKey, entityNumber, records.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        if ("save".equals(operationKey)) {
            for (DynamicObject obj : dataEntities) {
                Store.assignIds(obj);
            }
        }
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : BINDINGS.getProperty(entityNumber + "." + operationKey, "").split(",")) {
            if (!className.trim().isEmpty()) {
                Object bound = newInstance(className.trim());
                if (bound instanceof AbstractValidator) {
                    validators.add((AbstractValidator) bound);
                } else {
                    plugIns.add((AbstractOperationServicePlugIn) bound);
                }
            }
        }
        try {
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.initialize(operateOption, result);
                // The field keys that plug-ins add are never read and records keep all their
                // fields, whereas the platform adds those keys to the fields it loads.
                plugIn.onPreparePropertys(prepareArgs);
                plugIn.onAddValidators(validatorArgs);
            }
            validators.addAll(0, validatorArgs.getValidators());
            DynamicObject[] passed = validate(entityNumber, dataEntities, validators, result);
            if (passed.length == 0 && dataEntities.length > 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, passed);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(beforeArgs);
                if (beforeArgs.isCancel()) {
                    fail(result, beforeArgs.getCancelMessage());
                    return result;
                }
            }
            // No database transaction wraps these steps here, so records saved by act stay saved
            // when a later plug-in throws, whereas the platform rolls back everything up to the
            // end of endOperationTransaction.
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, passed));
            }
            act(operationKey, entityNumber, passed);
            for (DynamicObject obj : passed) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, passed));
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, passed));
            }
        } catch (RuntimeException e) {
            fail(result, e.getMessage());
        }
        return result;
    }

    /** Runs the validators; a record with an error, or whose entry row has one, drops out. */
    private static DynamicObject[] validate(String entityNumber, DynamicObject[] dataEntities, List<AbstractValidator> validators, OperationResult result) {
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validators) {
            validator.preparePropertys();
            String entityKey = validator.getEntityKey();
            Map<ExtendedDataEntity, DynamicObject> owners = new IdentityHashMap<>();
            List<ExtendedDataEntity> extended = new ArrayList<>();
            for (DynamicObject obj : dataEntities) {
                if (entityKey == null || entityKey.equals(entityNumber)) {
                    ExtendedDataEntity entity = new ExtendedDataEntity(obj);
                    owners.put(entity, obj);
                    extended.add(entity);
                } else {
                    for (DynamicObject row : obj.getDynamicObjectCollection(entityKey)) {
                        ExtendedDataEntity entity = new ExtendedDataEntity(row);
                        owners.put(entity, obj);
                        extended.add(entity);
                    }
                }
            }
            validator.setDataEntities(extended.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, String> error : validator.getErrors()) {
                DynamicObject owner = owners.get(error.getKey());
                failed.add(owner);
                result.setSuccess(false);
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(owner.getPkValue(), error.getValue()));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : dataEntities) {
            if (!failed.contains(obj)) {
                passed.add(obj);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /** The operation's own action; every key but delete stores the records afterwards. */
    private static void act(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            switch (operationKey) {
                case "delete":
                    Store.delete(entityNumber, obj.getPkValue());
                    continue;
                case "submit":
                    obj.set("status", "B");
                    break;
                case "audit":
                    obj.set("status", "C");
                    break;
                case "unaudit":
                    obj.set("status", "A");
                    break;
                case "enable":
                    obj.set("enable", "1");
                    break;
                case "disable":
                    obj.set("enable", "0");
                    break;
                default:
                    break;
            }
            Store.save(obj);
        }
    }

    private static void fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, message));
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
