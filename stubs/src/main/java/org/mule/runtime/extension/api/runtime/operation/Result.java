// Stand-in for the host API: what an operation gives back: output and attributes.
package org.mule.runtime.extension.api.runtime.operation;

import java.util.Optional;

public class Result<T, A> {

  private T output;
  private A attributes;

  public static <T, A> Builder<T, A> builder() {
    return new Builder<>();
  }

  public T getOutput() {
    return output;
  }

  public Optional<A> getAttributes() {
    return Optional.ofNullable(attributes);
  }

  public static class Builder<T, A> {

    private final Result<T, A> result = new Result<>();

    public Builder<T, A> output(T output) {
      result.output = output;
      return this;
    }

    public Builder<T, A> attributes(A attributes) {
      result.attributes = attributes;
      return this;
    }

    public Result<T, A> build() {
      return result;
    }
  }
}
