package kd.scm.common.helper.scdatahandle.args;

/**
 * The parameters of a data handle request, read from JSON.
 */
public class ScDataHandleArgs {
}
