package kd.scm.common.helper.scdatahandle.args;

/**
 * The config of a data handle request, read from JSON.
 */
public class ScDataHandleConfig {
}
