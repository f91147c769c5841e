/*
 * Maps one ConfigElement to an AddressList; mapEach turns a null result into AddressList.EMPTY.
 */
package prirono;

public interface Visitor {

  AddressList visit(ConfigElement node);

}
