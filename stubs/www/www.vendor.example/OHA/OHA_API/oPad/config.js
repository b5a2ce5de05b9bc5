{
 "Model": "oPad-B2",
 "PageName": "Pad",
 "Title": {
  "default": "Pad controller"
 },
 "Subtitle": {
  "default": "Sample pad"
 },
 "Version": "1.0",
 "DateCode": "20240301",
 "UiUpdateMode": "direct"
}
