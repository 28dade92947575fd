/*
 * Concrete subclass that adds nothing, so the abstract ProtSettingExporter holder can be
 * instantiated.
 */
package com.garletia.extension.ftps.api.mode.setting;

public class ProtSettingExporterSubType extends ProtSettingExporter {

}
