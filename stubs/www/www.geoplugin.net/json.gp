{
  "geoplugin_request":"127.0.0.1",
  "geoplugin_status":200,
  "geoplugin_city":"Sampletown",
  "geoplugin_region":"Sample Region",
  "geoplugin_countryCode":"XS",
  "geoplugin_countryName":"Sampleland",
  "geoplugin_latitude":"12.5",
  "geoplugin_longitude":"45.25",
  "geoplugin_timezone":"UTC"
}
