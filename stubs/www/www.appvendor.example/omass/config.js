{"Version": "1.0", "DateCode": "20240301"}
