package prirono;

/**
 * Keys that are essentially boolean, that is defined when they are 
 * 'true' and undefined otherwise.
 */
public class BooleanParam extends PropertyKey {

  BooleanParam(String name, int id) {
    super(name, id);
  }



  @Override
  public final boolean isValidValue(Object o) {
    // Only the Boolean.TRUE instance is valid; Boolean.FALSE and other true values are rejected.
    return o == Boolean.TRUE;
  }

  @Override
  public final Object read(prirono.util.xml.AttributeHolder node) throws prirono.util.ChainedException {
    // A missing attribute or any text other than exact "true" throws.
    if(!"true".equals(node.getAttribute(name))) {
      throw new prirono.util.ChainedException("The value of '" + name + "' must always be 'true'");
    }
    return Boolean.TRUE;
  }
}
