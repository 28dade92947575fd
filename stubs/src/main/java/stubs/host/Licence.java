// Stand-in for the host's licence check and its licence server: no licence of any kind is installed, so the
// server refuses every request and an extension that requires a licence or an entitlement is not run.
package stubs.host;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;
import org.mule.runtime.extension.api.annotation.license.RequiresEntitlement;

public final class Licence {

  private Licence() {}

  /**
   * Checks what the extension class requires against the installed licence.
   *
   * @throws IllegalStateException naming what the extension requires, when the licence server refuses it.
   */
  public static void check(Class<?> extension) {
    List<String> required = new ArrayList<>();
    RequiresEnterpriseLicense enterprise = extension.getAnnotation(RequiresEnterpriseLicense.class);
    if (enterprise != null) {
      required.add(enterprise.allowEvaluationLicense() ? "an enterprise or evaluation licence" : "an enterprise licence");
    }
    RequiresEntitlement entitlement = extension.getAnnotation(RequiresEntitlement.class);
    if (entitlement != null) {
      required.add("the entitlement '" + entitlement.name() + "'");
    }
    if (!required.isEmpty() && !licenceServerGrants(required)) {
      throw new IllegalStateException("Licence check refused " + extension.getName() + ": it requires "
          + String.join(" and ", required) + ", and no licence is installed");
    }
  }

  private static boolean licenceServerGrants(List<String> required) {
    return false;
  }
}
