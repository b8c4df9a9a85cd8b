// Stand-in for the host platform's UrlService: the platform's address, from the mc.domainContextUrl setting.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("mc.domainContextUrl", "http://localhost:8080/ierp");
    }
}
