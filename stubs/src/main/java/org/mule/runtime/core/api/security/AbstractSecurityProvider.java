// Stand-in for the host API: base of security providers: a name, and support of every Authentication.
package org.mule.runtime.core.api.security;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.security.Authentication;

public abstract class AbstractSecurityProvider implements SecurityProvider {

  private final String name;

  public AbstractSecurityProvider(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void initialise() throws InitialisationException {}

  @Override
  public boolean supports(Class<?> authenticationType) {
    return Authentication.class.isAssignableFrom(authenticationType);
  }
}
