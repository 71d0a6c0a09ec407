package kd.imsc.imbd.formplugin.tpl;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the imsc base-data edit plug-ins.
 */
public class ImbdBdTplEditPlugin extends AbstractFormPlugin {
}
