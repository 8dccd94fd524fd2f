package nl.velrero.tesselmaven;

public class CommonPrefix
{
    // Prefix for resource paths; empty means the resources are
    // looked up directly, without any leading directory.

    public static final String mResourcePrefix = "";
}
