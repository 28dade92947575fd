// Stand-in for the host API: a named provider that checks authentications.
package org.mule.runtime.core.api.security;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityException;

public interface SecurityProvider extends Initialisable {

  String getName();

  Authentication authenticate(Authentication authentication) throws SecurityException;

  boolean supports(Class<?> authenticationType);
}
