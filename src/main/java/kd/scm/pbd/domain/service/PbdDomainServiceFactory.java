package kd.scm.pbd.domain.service;

/**
 * Gives the domain service of a type for a region.
 */
public class PbdDomainServiceFactory {

    public static <T> T serviceOf(Class<T> serviceType, String region) {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
