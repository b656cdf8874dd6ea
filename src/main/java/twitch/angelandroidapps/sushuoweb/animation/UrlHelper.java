package twitch.angelandroidapps.sushuoweb.animation;

public class UrlHelper
{
    /**
     * Trims, drops every trailing crap character, then trims again. Null stays null, and a string
     * made only of that character becomes "".
     */
    private static String stripTrailing(String str, char crap)
    {
        if(str == null)
            return null;

        str = str.trim();

        int i = (str.length() - 1);
        while(i >= 0 && str.charAt(i) == crap)
        {
            i--;
            if(i < 0)
                return "";
        }
        return str.substring(0, i+1).trim();
    }

    public static String extractHost(String url)
    {
        url = stripTrailing(url, '/');

        if(!url.contains("/"))
            return url;

        // remove last part of url so just host left
        int end = url.lastIndexOf('/');
        String host = url.substring(0, end);
        // strip that / if it was immediately before the part we stripped off
        host = stripTrailing(host, '/');

        // only use the shortened form if it still looks like a host and not just a scheme
        if(!host.isEmpty() && host.charAt(host.length()-1) != ':' && host.lastIndexOf('.') != -1)
        {
            return host;
        }

        return url;
    }

}
