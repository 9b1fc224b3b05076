package valledor.framework.util;

public class Constants {

    // Action of the framework service that peer apps host in their manifest
    public static final String SAF_FRAMEWORK_SERVICE_ACTION = "valledor.framework.SAF_FRAMEWORK_SERVICE";
}
