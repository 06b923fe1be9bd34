# c
a { b } # d
