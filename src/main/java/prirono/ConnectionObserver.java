/*
 * Declares callbacks for a ConfigMap being attached and being detached.
 */
package prirono;

public interface ConnectionObserver
{
    public void onAttach(ConfigMap map);

    public void onDetach(ConfigMap map);
}
