package prirono;

/**
 * Resource releaser
 */
public class ResourceReleaser implements Releaser, StatusListener
{
    /**
     * Frees every resource handed to it, with no checks first.
     */
    @Override
    public void release(Resource resource)
    {
	resource.free();
    }

    /** The fallback for a request that no listener serves: it is answered 404. */
    @Override
    public void onStatus(HttpRequest request)
    {
        request.rejectNotFound();
    }

    ResourceReleaser()
    {
    }
}
