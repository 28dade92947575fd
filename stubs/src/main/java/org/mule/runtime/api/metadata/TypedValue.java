// Stand-in for the host API: a value with its data type.
package org.mule.runtime.api.metadata;

public class TypedValue<T> {

  private final T value;
  private final DataType dataType;

  public TypedValue(T value, DataType dataType) {
    this.value = value;
    this.dataType = dataType;
  }

  public T getValue() {
    return value;
  }

  public DataType getDataType() {
    return dataType;
  }
}
