package kd.imsc.imbd.formplugin.tpl;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the imsc dynamic-form edit plug-ins.
 */
public class ImbdDymicTplEditPlugin extends AbstractFormPlugin {
}
