package kd.scm.common.helper.multisystemjoint.param;

/**
 * The parameters of a multi-system joint request, read from JSON.
 */
public class ScMultiParamArgs {
}
