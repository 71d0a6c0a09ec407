package kd.imsc.imbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Base of the imsc operation plug-ins.
 */
public abstract class AbstractImbdOp extends AbstractOperationServicePlugIn {
}
