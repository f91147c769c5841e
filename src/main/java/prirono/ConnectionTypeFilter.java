package prirono;

public class ConnectionTypeFilter extends BooleanParam
{
	ConnectionTypeFilter(String name, int flag)
	{
		super(name, flag);
	}

	@Override
	public boolean appliesTo(ConfigElement addr)
	{
		// This filter applies only to HttpAddress addresses.
		return addr instanceof HttpAddress;
	}
}
