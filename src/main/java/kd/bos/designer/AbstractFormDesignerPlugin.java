/*
 * The base of the designer plugins: a form plugin bound to an open designer, whose page cache and
 * controls the DCS proxy works through.
 */
package kd.bos.designer;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractFormDesignerPlugin extends AbstractFormPlugin {
}
