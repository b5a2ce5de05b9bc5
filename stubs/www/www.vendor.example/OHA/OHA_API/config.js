{
 "Model": "&OHA_Controller",
 "PageName": "Controller",
 "Title": {
  "default": "OHA controller"
 },
 "Subtitle": {
  "default": "Sample controller API"
 },
 "Version": "1.0",
 "DateCode": "20240301",
 "UiUpdateMode": "background"
}
