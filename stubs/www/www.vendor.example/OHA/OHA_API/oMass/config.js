{
 "Model": "oMass-A1",
 "PageName": "Massage",
 "Title": {
  "en": "Massage controller",
  "zh-TW": "\u6309\u6469\u63a7\u5236",
  "default": "Massage"
 },
 "Subtitle": {
  "default": "Sample page"
 },
 "Version": "1.0",
 "DateCode": "20240301",
 "UiUpdateMode": "background",
 "UiWebViewZoom": false,
 "LoadUiOnPlug": true
}
