
{ a { b } }
x'y'
