/*
 * Resolves a domain service by type and region; only EsConfigService is supported, and each call
 * builds a new EsConfigServiceImpl bound to the address found for that region.
 */
package kd.scm.pbd.domain.service;

/**
 * Gives the domain service of a type for a region.
 */
public class PbdDomainServiceFactory {

    /**
     * 搜索服务地址的配置项：按区域为 pbd.es.address.区域，未配置时取 pbd.es.address，再取本机默认地址
     */
    private static final String ES_ADDRESS = "pbd.es.address";

    private static final String DEFAULT_ES_ADDRESS = "http://127.0.0.1:9200";

    public static <T> T serviceOf(Class<T> serviceType, String region) {
        if (serviceType != EsConfigService.class) {
            throw new IllegalArgumentException("no domain service for " + serviceType.getName());
        }
        // For region "eu" the lookup order is pbd.es.address.eu, then pbd.es.address, then the
        // local default; a null region is looked up as pbd.es.address.null.
        String address = System.getProperty(ES_ADDRESS + "." + region, System.getProperty(ES_ADDRESS, DEFAULT_ES_ADDRESS));
        return serviceType.cast(new EsConfigServiceImpl(address));
    }
}
