package ObroVia;

/**
 * coreInstallLicense (SYS_ACTIVATELICENSE, SYS_INSTALLTRIALLICENSE): a stand-in for the licence
 * server, which cannot be reached from this driver. It always refuses; no licence is installed.
 */
public class LicenseCommand implements PrepareHook {

	@Override
	public void execute(RequestData request) throws RequestException {
		throw ErrorFactory.create(new ErrorMessageBuilder.Builder()
				.withMessage("The licence server cannot be reached: activation refused. No licence was installed.").build());
	}
}
