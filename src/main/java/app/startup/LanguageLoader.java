/*
 * Startup thread that loads the user's saved view language and registers the default page. It then
 * records the load time, installs a translator for UI and localization code, and starts background
 * services. Finally it sets the done flag that isDone reports.
 */
package app.startup;

import app.core.ExpressionParser;
import app.core.LocaleUtil;

import progress.StatusReporter;

import util.LocalizationManager;

import com.efiAnalytics.ui.UiUtils;

import config.AppProperties;
import errors.ControllerException;
import app.i18n.Translator;
import pages.DefaultPage;
import services.ServiceStarter;
import util.AppLog;
import util.Stopwatch;
import views.ViewRegistry;

class LanguageLoader extends Thread {
	private boolean done = false;
	final AppStartup owner;
	
	LanguageLoader(AppStartup owner){
		this.owner = owner;		
	}
		
	public void run(){
		Stopwatch watch = new Stopwatch();
		watch.start();
		
		//Load the users last language
		Translator.init();		
		// Falls back to the code "en" when no language has been saved.
		String languageString = AppProperties.getInstance().getString("viewLanguageCode", "en");
		try {
			StatusReporter.getInstance().setStatus("Loading Language Content.");
			Translator.setLanguage(languageString);	
			Translator.translate(" dummyToLoad");
			LocaleUtil.setLocale(Translator.getLocale());
		} catch (ControllerException e1) {
			// A failed language switch is shown to the user, and loading still continues with the
			// remaining steps.
			UiUtils.showMessage("Unable to set language code.\n" + e1.getMessage(), owner.parent);
		}
						
		ViewRegistry.add(new DefaultPage());
	
		//Set the load time.
		AppProperties.loadTime = System.currentTimeMillis();
		// ExpressionParser receives the same timestamp as AppProperties, so both report one load
		// time.
		ExpressionParser.loadTime = AppProperties.loadTime;
		
		LanguageTranslator translator = new LanguageTranslator(this);
		UiUtils.setTranslator(translator);
		LocalizationManager.getInstance().register(translator);
		
		ServiceStarter.start();	

		done = true;
		AppLog.info("ParallelLoader3 Complete! Time: " + watch.elapsed());
	}
	
	public boolean isDone(){
		return done;
	}
}
