package kd.scm.common.helper.multisystemjoint.entity;

/**
 * The config of a multi-system joint request, read from JSON.
 */
public class MultiDataHandleConfig {
}
