// Stand-in for the host API: the host's current time in milliseconds.
package org.mule.runtime.api.time;

import java.util.function.Supplier;

public interface TimeSupplier extends Supplier<Long> {
}
