/*
 * Builds a reverse map from each of the 17 protocol names to its Integer position in
 * ProtocolConstants2.PROTOCOL_NAMES.
 */
package prirono;

import prirono.collect.util.HashMap;

public
class NameIndex implements ObjectSupplier {

    @Override
    public
    Object
    get () {

        Assert.checkAssertion(17 == ProtocolConstants2.PROTOCOL_NAMES.length);

        HashMap ret = new HashMap();

        // reverse lookup from protocol name to index
        for (int i = 0; i < 17; i ++) {
            // put returns null only for a new key, so a duplicate name fails the assertion. For
            // example, the name at position 3 maps to 3.
            Assert.checkAssertion(ret.put(ProtocolConstants2.PROTOCOL_NAMES[i], Integer.valueOf(i)) == null);
        }

        return ret;
    }

    NameIndex () { }
}
