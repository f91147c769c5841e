package prirono;

/**
 * Resource releaser
 */
public class ResourceReleaser implements Releaser
{
    /**
     * Frees every resource handed to it, with no checks first.
     */
    @Override
    public void release(Resource resource)
    {
	resource.free();
    }

    ResourceReleaser()
    {
    }
}
