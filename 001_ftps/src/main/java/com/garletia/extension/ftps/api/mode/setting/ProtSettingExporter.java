package com.garletia.extension.ftps.api.mode.setting;

import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Abstract holder of a ProtSetting; ProtSettingExporterSubType is its concrete type.
 */
public abstract class ProtSettingExporter {

  @Parameter
  ProtSetting protSetting;
}
