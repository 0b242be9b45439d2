package cities;

/**
 * Gives the client code of a city from the cities resource list, for when the server's list of
 * active clients could not be had. The codes are the server's.
 */
public class CityCodeResolver {

    /**
     * @return the client code of cityName, e.g. "10" for "Boston, MA", or null for a name not in
     *         the list
     */
    public String resolve(String cityName) {
        switch (cityName) {
            case "Boston, MA":
                return "10";
            case "Berkeley, CA":
                return "11";
            case "Oakland, CA":
                return "12";
            case "Dallas, TX":
                return "13";
            case "Indianapolis, IN":
                return "14";
            case "West Hollywood, CA":
                return "15";
            case "Cleveland, OH":
                return "16";
            case "Columbus, OH":
                return "17";
            case "Washington, DC":
                return "18";
            case "Waltham, MA":
                return "19";
            case "Somerville, MA":
                return "21"; // codes containing "21" show the service fee notice
            case "Philadelphia, PA":
                return "22";
            case "San Francisco, CA":
                return "23";
            case "St. Louis, MO":
                return "24";
            case "LA Sheriff, CA":
                return "25";
            default:
                return null;
        }
    }
}
