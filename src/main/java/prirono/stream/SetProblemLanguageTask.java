/*
 * Applies the problem message language to the core's proxy config; while that config is null, the
 * language is dropped.
 */
package prirono.stream;

public class SetProblemLanguageTask implements Runnable {
	final PrironoSystem system;
	private final String language;
	public void run() {
		if(system.core.proxyConfig!=null){
			system.core.proxyConfig.setLocale(language);
		}
	}
	SetProblemLanguageTask(PrironoSystem system,String language) {
		this.system = system;
		this.language=language;
	}
}
